/*
 * Adds nothing to FileProvider; being its own subclass, it takes a separate manifest entry.
 */
package com.tornevel.rescue.provider

import androidx.core.content.FileProvider

class InstallProvider : FileProvider()
