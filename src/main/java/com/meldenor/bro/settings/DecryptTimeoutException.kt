/*
 * Exception with a fixed message, for when decrypting a backup file runs too long.
 */
package com.meldenor.bro.settings

class DecryptTimeoutException : Exception("Decrypting the backup file took too long.")
