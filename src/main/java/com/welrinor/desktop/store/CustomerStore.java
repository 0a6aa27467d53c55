package com.welrinor.desktop.store;

import com.welrinor.desktop.model.Customer;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contract for customer persistence, plus the category and tag sets and summary maps kept
 * alongside customers. HomePanel obtains its instance through StoreRegistry.
 */
public interface CustomerStore {
    // Categories / tags
    Set<String> getCategories();
    void setCategories(Set<String> categories);
    void setTags(Set<String> tags);

    // Customer CRUD
    Customer saveCustomer(Customer customer);
    Customer findCustomer(String id);
    List<Customer> listCustomers();
    boolean existsCustomer(String id);

    // Customer helpers
    Customer createCustomer(String name, String gender, String category, String phone);
    List<Customer> searchCustomers(String keyword);
    List<Customer> listAllCustomers();
    List<Customer> filterCustomers(String category);
    List<Customer> findCustomersByBirthday(String birthdayKey);
    List<String> listNames();
    void removeName(String name);
    void renameCustomer(String oldName, String newName);
    void removeCustomer(String id);
    void reorderCustomers(int fromIndex, int toIndex);
    void applyNames(List<String> names, boolean filenameFallback);

    // Bulk
    void removeCustomers(List<String> ids);
    void clearCustomers();

    // Summaries
    List<Map<String, Object>> listSummaries();
    void addSummary(Map<String, Object> item);
    void deleteNames(List<String> names);

    // Subscription
    void addListener(Runnable runnable);
    void removeListener(Runnable runnable);
}
