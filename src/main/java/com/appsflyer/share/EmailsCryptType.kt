/*
 * Enumerates email hashing modes, each paired with an integer value.
 */
package com.appsflyer.share

enum class EmailsCryptType(public val value: Int) {
    NONE(0),
    SHA256(3);
}
