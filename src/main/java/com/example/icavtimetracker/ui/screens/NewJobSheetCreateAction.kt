/*
 * Binds a customer name to the create callback so it fires without arguments.
 */
package com.example.icavtimetracker.ui.screens

internal class NewJobSheetCreateAction(private val onCreate: (String) -> Unit, private val customerName: String) :
    Function0<Unit> {
    override fun invoke() { onCreate(customerName) }
}
