/*
 * Stand-in for the host platform's kd.bos.algo.Algo: the entry point of the data-set engine.
 * Creates in-memory data sets (from rows, from a builder, or as the union of Inputs) and finds
 * cached data sets by id. The key only names the caller.
 */
package kd.bos.algo;

import java.util.Collection;

public class Algo {
    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** A data set over the given rows (each in the order of the row meta's columns). */
    public DataSet createDataSet(Collection<Object[]> rows, RowMeta rowMeta) {
        DataSetBuilder b = createDataSetBuilder(rowMeta);
        rows.forEach(b::append);
        return b.build();
    }

    /** The union of the inputs' rows, with the columns of the first input. */
    public DataSet createDataSet(Input[] inputs) {
        if (inputs == null || inputs.length == 0) {
            throw new IllegalArgumentException("Algo.createDataSet needs at least one input");
        }
        DataSet result = inputs[0].createDataSet(this);
        for (int i = 1; i < inputs.length; i++) {
            result = result.union(inputs[i].createDataSet(this));
        }
        return result;
    }

    /** The data set cached under the id by DataSet.cache; throws for an unknown id. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CachedDataSet.get(cacheId);
    }

    @Override
    public String toString() {
        return "Algo[" + key + "]";
    }
}
