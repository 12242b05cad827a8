/*
 * Checks that the coach screen stays open once started and finishes when back is pressed.
 */
package com.tornevel.rescue.module.coach

import com.tornevel.rescue.AppTest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CoachActivityTest : AppTest() {

    @Test
    fun opensAndClosesOnBack() {
        val coach = start(CoachActivity::class.java)
        assertFalse(coach.isFinishing)
        coach.onBackPressed()
        assertTrue(coach.isFinishing)
    }
}
