// Replaces the Flutter loader's settings.
package c0

class Settings
