/*
 * Chooses whether generate renders rounded icons, square icons, or both.
 */
package hydraulic.conveyor.tools.icon

enum class IconStyleOption { ROUNDED, SQUARE, BOTH }
