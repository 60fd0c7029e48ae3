/*
 * Request codes that tell the activity results of separate requests apart.
 */
package com.pelvitia.webviewframework;

public class Constants {

    static final int REQUEST_CODE_FILE_CHOOSER = 9002;
    static final int REQUEST_CODE_LOCATION = 9003;
    static final int REQUEST_CODE_PERMISSIONS = 9004;

}
