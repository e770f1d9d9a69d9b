package com.yahoo.mobile.client.share.account;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe account cache map implementation. Supports multiple keys for a single IAccount object.
 */
class AccountCacheMap {
    /**
     * Keys can be an account key, a yid or a user name, so one account may sit under several keys.
     */
    private Map<String, IAccount> cacheMap;

    AccountCacheMap() {
        cacheMap = new ConcurrentHashMap<String, IAccount>();
    }

    boolean containsKey(String accountKeyOrYidOrUserName) {
        if (accountKeyOrYidOrUserName == null) {
            return false;
        }

        IAccount account = cacheMap.get(accountKeyOrYidOrUserName);
        //directly searching for key
        if (account != null) {
            return true;
        }

        // No direct key hit: a linear scan matches the argument against each cached account's yid,
        // then its user name, and the first match wins.
        for (IAccount newAccount : cacheMap.values()) {
            IAccount currentAccount = newAccount;

            if (currentAccount != null) {
                //since the key was not found, we search for yid in every cached account
                if (accountKeyOrYidOrUserName.equals(currentAccount.getYID())) {
                    return true;
                }

                //since the key and yid were not found, we search for userName in every cached account
                if (accountKeyOrYidOrUserName.equals(currentAccount.getUserName())) {
                    return true;
                }
            }
        }

        return false;
    }

    IAccount get(String accountKeyOrYidOrUserName) {
        if (accountKeyOrYidOrUserName == null) {
            return null;
        }

        IAccount account = cacheMap.get(accountKeyOrYidOrUserName);
        //directly searching for key
        if (account != null) {
            return account;
        }

        for (IAccount newAccount : cacheMap.values()) {
            IAccount currentAccount = newAccount;

            if (currentAccount != null) {
                //since the key was not found, we search for yid in every cached account
                if (accountKeyOrYidOrUserName.equals(currentAccount.getYID())) {
                    return currentAccount;
                }

                //since the key and yid were not found, we search for userName in every cached account
                if (accountKeyOrYidOrUserName.equals(currentAccount.getUserName())) {
                    return currentAccount;
                }
            }
        }

        return null;
    }

    void put(String accountKeyOrYidOrUserName, IAccount account) {
        if (accountKeyOrYidOrUserName == null) {
            return;
        }

        // If the argument is already a key, its value is replaced in place.
        IAccount currentAccount = cacheMap.get(accountKeyOrYidOrUserName);
        //directly searching for key
        if (currentAccount != null) {
            cacheMap.put(accountKeyOrYidOrUserName, account);
            return;
        }

        for (Map.Entry<String, IAccount> entry : cacheMap.entrySet()) {
            currentAccount = entry.getValue();

            if (currentAccount != null) {
                //since the key was not found, we search for yid in every cached account
                if (accountKeyOrYidOrUserName.equals(currentAccount.getYID())) {
                    // The matched entry's existing key is kept and only its account is replaced,
                    // so no duplicate key is added.
                    cacheMap.put(entry.getKey(), account);
                    return;
                }

                //since the key and yid were not found, we search for userName in every cached account
                if (accountKeyOrYidOrUserName.equals(currentAccount.getUserName())) {
                    cacheMap.put(entry.getKey(), account);
                    return;
                }
            }
        }

        //no matched entry was found which could be updated, so a new entry can be made
        cacheMap.put(accountKeyOrYidOrUserName, account);
    }

    void remove(String accountKeyOrYidOrUserName) {
        if (accountKeyOrYidOrUserName == null) {
            return;
        }

        IAccount currentAccount = cacheMap.get(accountKeyOrYidOrUserName);
        //directly searching for key
        if (currentAccount != null) {
            // Removal goes on after a direct hit because other keys may still map the same yid or
            // user name.
            cacheMap.remove(accountKeyOrYidOrUserName);
            //we don't return because there may be multiple yids and userNames which may map to the same account
        }

        // ConcurrentHashMap iterators tolerate removal during iteration, so entries can be dropped
        // inside this loop.
        for (Map.Entry<String, IAccount> entry : cacheMap.entrySet()) {
            currentAccount = entry.getValue();

            if (currentAccount == null) {
                //opportunistically cleaning up entries without an account
                cacheMap.remove(entry.getKey());
            } else {
                //since the key was not found, we search for yid in every cached account
                if (accountKeyOrYidOrUserName.equals(currentAccount.getYID())) {
                    cacheMap.remove(entry.getKey());
                } else {
                    //since the key and yid were not found, we search for userName in every cached account
                    if (accountKeyOrYidOrUserName.equals(currentAccount.getUserName())) {
                        cacheMap.remove(entry.getKey());
                    }
                }
            }
        }
    }

    void clear() {
        cacheMap.clear();
    }
}
