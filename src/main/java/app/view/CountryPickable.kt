package app.view

/**
 * Told the code of the country picked in a CountryDialog.
 */
interface CountryPickable {
    fun onCountryPicked(code: Int)
}
