/*
 * Empty Fragment subclass with no layout or behaviour of its own.
 */
package com.tornevel.rescue.module.login

import androidx.fragment.app.Fragment

class TestFragment : Fragment() {

}
