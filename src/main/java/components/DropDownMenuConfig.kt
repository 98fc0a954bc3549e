/*
 * Describes a drop-down menu; labels and selection callbacks work by item index.
 */
package components

data class DropDownMenuConfig(
    val selectedIndex: Int,
    val items: List<*>,
    val itemLabel: (Int) -> String,
    val onItemSelected: (Int) -> Unit,
    val width: Int
)
