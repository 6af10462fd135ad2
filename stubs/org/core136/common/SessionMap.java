/*
 * Stand-in for org.core136.common.SessionMap of the maker's common library, which is not served:
 * the set of online account ids.
 */
package org.core136.common;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SessionMap {
    private static final Set<String> onLineAccountIdSet = ConcurrentHashMap.newKeySet();

    public static void addOnLineAccountId(String accountId) {
        onLineAccountIdSet.add(accountId);
    }

    public static void removeOnLineAccountId(String accountId) {
        onLineAccountIdSet.remove(accountId);
    }

    public static Set<String> getOnLineAccountIdSet() {
        return onLineAccountIdSet;
    }
}
