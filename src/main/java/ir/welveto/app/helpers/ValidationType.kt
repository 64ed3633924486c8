package ir.welveto.app.helpers

/**
 * The different types of input validation.
 */
enum class ValidationType {
	/**
	 * Validation of an email
	 */
	EMAIL,
	/**
	 * Validation of a name
	 */
	NAME,
	/**
	 * Validation of a number
	 */
	NUMERIC,
	/**
	 * Validation of a price
	 */
	PRICE,
	/**
	 * Validation of a national code
	 */
	NATIONAL_CODE,
	/**
	 * Any other kind of input
	 */
	OTHER,
	/**
	 * Validation of a phone number
	 */
	PHONE,
	/**
	 * Validate a phone number or email
	 */
	PHONE_EMAIL,
	/**
	 * Validate an account password.
	 */
	PASSWORD
}
