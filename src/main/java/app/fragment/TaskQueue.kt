/*
 * Holds only the int kind it is given and has no behaviour of its own.
 */
package app.fragment

class TaskQueue(val kind: Int)
