/*
 * Stand-in for the Downjoy channel SDK (a sign-in and billing service that cannot be had here):
 * only the members this app calls, with no real channel behind them.
 */
package com.downjoy;

public interface LogoutListener {

    void onLogoutSuccess();

    void onLogoutError(String msg);
}
