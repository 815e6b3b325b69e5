/*
 * Finds device accounts of type "com.google" through an AccountManager, which is either passed in
 * or obtained from a Context, and looks one up by name by scanning that list.
 */
package accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.api.client.util.Preconditions;

public final class AccountLookup {
    private final AccountManager accountManager;

    public AccountLookup(AccountManager accountManager) {
        this.accountManager = Preconditions.checkNotNull(accountManager);
    }

    /**
     * Returns null for a null name or when no account name is exactly equal, with case counting;
     * if two accounts share the name, the first in the array wins.
     */
    public Account findAccount(final String accountName) {
        if (accountName != null) {
            for (Account account : getGoogleAccounts()) {
                if (accountName.equals(account.name)) {
                    return account;
                }
            }
        }

        return null;
    }

    public Account[] getGoogleAccounts() {
        return this.accountManager.getAccountsByType("com.google");
    }

    public AccountLookup(final Context context) {
        this(AccountManager.get(context));
    }
}
