/*
 * Stand-in for the host platform's kd.bos.algo.Input: a source of rows that
 * Algo.createDataSet(Input[]) reads (and unions). Every input implements the single stand-in
 * method below, which yields its rows as a DataSet (for instance built with
 * algo.createDataSet(rows, rowMeta) or algo.createDataSetBuilder(rowMeta)).
 * kd.bos.algo.input.OrmInput (written with the ORM stand-in) implements it by running its entity
 * query; kd.bos.algo.input.EmptyInput yields no rows.
 */
package kd.bos.algo;

public interface Input {
    DataSet createDataSet(Algo algo);
}
