package me.jiji.adapter;

/**
 * Implemented by a list's host to receive cell clicks and answer cell queries.
 */
public interface AdatperListener {

    // 交互事件的监听
    void onItemClick(String tag, int position, Object obj);

    // 交互事件的监听
    void onItemLongClick(String tag, int position, Object obj);

    /**
     * 跟单元格事件进行交互
     *
     * @param tag  单元格事件发送的标志
     * @param data 事件发送的数据
     * @return 交互的结果
     */
    Object Ask(String tag, Object data);

}
