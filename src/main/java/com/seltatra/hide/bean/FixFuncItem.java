package com.seltatra.hide.bean;

/**
 * Marks the grid's fix-function header row.
 */
public class FixFuncItem extends AppListItem {
}
