package app.host

/** A source that a SourceHolder keeps; what holds a source is its Callback. */
class Bridge {
    interface Callback
}
