// Replaces the lifecycle library's owner of a back dispatcher.
package a4

interface BackDispatcherOwner
