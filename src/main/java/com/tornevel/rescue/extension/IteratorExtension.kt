package com.tornevel.rescue.extension

// Keeps the first element and every element for which operation(previous, element) is true.
inline fun <S, T : S> Iterable<T>.reduceAndFilter(operation: (S, T) -> Boolean): List<S> {
    val list = mutableListOf<S>()
    val iterator = this.iterator()
    // Empty input throws rather than returning an empty list.
    if (!iterator.hasNext()) throw UnsupportedOperationException("Empty collection can't be reduced.")
    var accumulator: S = iterator.next()
    list.add(accumulator)
    while (iterator.hasNext()) {
        val element = iterator.next()
        if (operation(accumulator, element)) {
            list.add(element)
        }
        // Comparison is always against the immediately preceding element, kept or not.
        accumulator = element
    }
    return list
}
