package com.meldenor.bro.settings

/**
 * Thrown when reading the backup file takes too long.
 */
class ReadTimeoutException : Exception("Reading the backup file took too long.")
