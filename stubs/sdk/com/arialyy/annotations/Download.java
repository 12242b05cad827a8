// Stand-in for Aria's com.arialyy.annotations.Download: marks the methods of a registered object
// that receive download events. Each takes one DownloadTask and is found by reflection.
package com.arialyy.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public @interface Download {
    /** Called on the main thread each time the percent done changes. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface onTaskRunning {
    }

    /** Called on the main thread when the file is fully written. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface onTaskComplete {
    }

    /** Called on the main thread when the download fails; the partial file is deleted. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface onTaskFail {
    }
}
