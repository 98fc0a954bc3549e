package binding

/** A view's binding to a UI model: the model registers the properties it exposes. */
interface UiBinding {
    fun register(property: BoundProperty)
}

class BoundProperty(val owner: Any, val name: String, val value: Any?)

fun bindProperty(owner: Any, name: String, value: Any?) = BoundProperty(owner, name, value)
