/*
 * Bundles a tab's title, URL and composable icon into one immutable value.
 */
package com.torsavan.ygabusiness

import androidx.compose.runtime.Composable

/**
 * Generated equality compares the icon lambda by reference.
 */
internal data class TabItem(val title : String, val url : String, val icon : @Composable () -> Unit)
