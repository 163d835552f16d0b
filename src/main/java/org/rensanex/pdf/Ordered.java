package org.rensanex.pdf;

/**
 * 顺序控制接口
 * 数字越小索引越前
 */
public interface Ordered {

    /**
     * Sorting uses Comparator.comparingInt, so these extremes compare without overflow.
     */
    int HIGHEST_PRECEDENCE = Integer.MIN_VALUE;

    int LOWEST_PRECEDENCE = Integer.MAX_VALUE;

    /**
     * 获取序号
     * 数字越小索引越前
     *
     * @return 序号
     */
    int getOrder();
}
