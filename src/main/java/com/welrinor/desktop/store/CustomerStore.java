package com.welrinor.desktop.store;

import com.welrinor.desktop.model.Customer;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contract for customer persistence, plus the set of deleted customer ids, the customer
 * categories and the map form of customers used by cloud sync. HomePanel obtains its instance
 * through StoreRegistry.
 */
public interface CustomerStore {
    // Deleted customer ids
    Set<String> getDeletedIds();
    void addDeletedIds(Set<String> ids);
    void removeDeletedIds(Set<String> ids);

    // Customer CRUD
    Customer saveCustomer(Customer customer);
    Customer findCustomer(String id);
    List<Customer> listCustomers();
    boolean deleteCustomer(String id);

    // Customer helpers
    Customer findByBirthInfo(String name, String birthDate, String birthTime, String gender);
    List<Customer> searchCustomers(String keyword);
    List<Customer> listStarredCustomers();
    List<Customer> filterCustomers(String category);
    List<Customer> searchByNameEightCharOrPhone(String keyword);
    List<String> listCategories();
    void addCategory(String name);
    void renameCategory(String oldName, String newName);
    void removeCategory(String categoryName);
    void moveCategory(int fromIndex, int toIndex);
    void setStarred(List<String> ids, boolean starred);

    // Bulk
    void removeCustomers(List<String> ids);
    void clearCache();

    // Map form for cloud sync
    List<Map<String, Object>> listAllAsMaps();
    void mergeFromMap(Map<String, Object> item);
    void removeLocally(List<String> ids);

    // Subscription
    void addListener(Runnable runnable);
    void removeListener(Runnable runnable);
}
