/*
 * Serializable value holding optional ID card fields and a required file path.
 */
package com.tornevel.rescue.module.me.certification.dto

import java.io.Serializable

import org.threeten.bp.LocalDate

data class IdCard(
    val name: String?,
    val idNumber: String?,
    val authority: String?,
    val startDate: LocalDate?,
    val endDate: LocalDate?,
    val filePath: String
): Serializable {
    /**
     * Computed once at construction: true if either validity date is missing.
     */
    val illegal = (startDate == null || endDate == null)
}
