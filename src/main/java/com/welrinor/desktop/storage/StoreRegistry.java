/*
 * Static access point for the customer store; its private constructor keeps it from being
 * instantiated.
 */
package com.welrinor.desktop.storage;

/**
 * 客户存储入口：所有页面取同一个单例（切换用户时 MainApp 清空的就是它）。
 */
public final class StoreRegistry {

    private StoreRegistry() {
    }

    public static com.welrinor.desktop.store.CustomerStore getCustomerStore() {
        return CustomerStore.getInstance();
    }
}
