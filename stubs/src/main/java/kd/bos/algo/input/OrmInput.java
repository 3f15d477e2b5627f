/* Stand-in for the host platform: a data set input read from an entity through the ORM. */
package kd.bos.algo.input;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Orm;

public class OrmInput implements Input {
    private final String algoKey;
    private final String entity;
    private final String selectFields;
    private final QFilter[] filters;

    public OrmInput(String algoKey, String entity, String selectFields, QFilter[] filters) {
        this.algoKey = algoKey;
        this.entity = entity;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    @Override
    public DataSet createDataSet(Algo algo) {
        return Orm.queryDataSet(algoKey, entity, selectFields, filters, null, -1);
    }
}
