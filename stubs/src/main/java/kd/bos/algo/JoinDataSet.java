/*
 * Stand-in for the host platform's kd.bos.algo.JoinDataSet: a left join being set up,
 * left.leftJoin(right).on(leftField, rightField)[.on(...)].select(leftItems, rightItems).finish().
 * The on() pairs are ANDed equality conditions (null keys never match); select items are field
 * names of their side, optionally "expr as alias" (without select: all columns of both sides).
 * finish() runs the join in the data-set engine's H2 database; left rows keep their order, and
 * an unmatched left row gets nulls in the right columns.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftItems;
    private String[] rightItems;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftItems, String[] rightItems) {
        this.leftItems = leftItems;
        this.rightItems = rightItems;
        return this;
    }

    public DataSet finish() {
        if (keys.isEmpty()) {
            throw new IllegalStateException("JoinDataSet.finish: no on(leftField, rightField) condition given");
        }
        AlgoSql.Source l = new AlgoSql.Source("L", left.getRowMeta(), left.rest());
        AlgoSql.Source r = new AlgoSql.Source("R", right.getRowMeta(), right.rest());
        StringBuilder from = new StringBuilder("L LEFT JOIN R ON ");
        for (int i = 0; i < keys.size(); i++) {
            from.append(i > 0 ? " AND " : "")
                    .append(AlgoSql.column(l, l.meta().getFieldIndex(keys.get(i)[0]))).append(" = ")
                    .append(AlgoSql.column(r, r.meta().getFieldIndex(keys.get(i)[1])));
        }
        List<AlgoSql.Out> outs = new ArrayList<>();
        if (leftItems == null) {
            outs.addAll(AlgoSql.all(l, 0));
            outs.addAll(AlgoSql.all(r, 1));
        } else {
            for (String item : leftItems) {
                outs.add(AlgoSql.item(item, l, 0));
            }
            for (String item : rightItems == null ? new String[0] : rightItems) {
                outs.add(AlgoSql.item(item, r, 1));
            }
        }
        return AlgoSql.run(List.of(l, r), from.toString(), outs, null, null, null);
    }
}
