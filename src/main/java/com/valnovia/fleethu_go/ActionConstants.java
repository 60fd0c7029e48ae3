/*
 * Action and extra-key strings; ACTION_MOBILENET_CHANGE holds the platform's connectivity-change
 * broadcast action.
 */
package com.valnovia.fleethu_go;

class ActionConstants {

    static final String ACTION_MAIN = "ACTION_MAIN";
    static final String PARAMETER_PUSH_WITH_PAGE = "pushWithPage";
    static final String PARAMETER_REG_TOKEN_CHANGE = "regTokenChange";
    static final String ACTION_MOBILENET_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

}
