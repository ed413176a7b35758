/*
 * An InterruptedIOException marking work canceled before it was dispatched.
 */
package io.dalmelor.shell

import java.io.InterruptedIOException

class CanceledBeforeDispatchException : InterruptedIOException("canceled before dispatch")
