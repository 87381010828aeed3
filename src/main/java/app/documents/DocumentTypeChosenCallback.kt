package app.documents

/**
 * Told which item the user chose.
 */
fun interface DocumentTypeChosenCallback<T> {
    fun onChosen(item: T)
}
