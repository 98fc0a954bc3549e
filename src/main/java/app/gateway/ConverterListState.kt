package app.gateway

fun interface ConverterListState {

    fun onConvertersChanged(converters: List<ConverterId>)

    companion object {
        /** No UI shows the converter list. */
        @JvmField
        val profileFactory = ConverterListState { }
    }
}
