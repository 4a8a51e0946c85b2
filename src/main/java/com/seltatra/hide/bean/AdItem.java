package com.seltatra.hide.bean;

/**
 * Marks the grid's ad row.
 */
public class AdItem extends AppListItem {
}
