/*
 * Checks that listCategories puts a group used only by a saved customer after the categories from
 * Preferences. It also checks that moveCategory can reorder such a group like any other.
 */
package com.welrinor.desktop.storage;

import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.model.Customer;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CustomerStoreTest {

    @Test
    void groupUsedOnlyByACustomerCanBeMoved() {
        TestBackend.home();
        Preferences.getInstance().setWelrinorCategories(List.of("家人", "朋友"));
        Customer c = new Customer();
        c.setId(Customer.generateId());
        c.setName("甲");
        c.setCategory("同事");
        CustomerStore store = CustomerStore.getInstance();
        store.saveCustomer(c);
        assertEquals(List.of("家人", "朋友", "同事"), store.listCategories());

        // The group manager's ↑ on the third row.
        store.moveCategory(2, 1);

        // Moving index 2 to index 1 turns 家人, 朋友, 同事 into 家人, 同事, 朋友.
        assertEquals(List.of("家人", "同事", "朋友"), store.listCategories());
    }
}
