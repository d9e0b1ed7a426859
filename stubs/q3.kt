// Replaces the Flutter engine's type of a deferred component's source.
package q3

interface n
