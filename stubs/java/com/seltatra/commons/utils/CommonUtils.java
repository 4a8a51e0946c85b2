// Stand-in for the maker's common library's CommonUtils; the app only locks on this class.
package com.seltatra.commons.utils;

public class CommonUtils {
}
