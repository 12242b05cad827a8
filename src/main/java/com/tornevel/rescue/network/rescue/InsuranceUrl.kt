/*
 * Holds a single url value as an immutable data class.
 */
package com.tornevel.rescue.network.rescue

data class InsuranceUrl(val url: String)
