/*
 * Callback through which the address list asks for an address to be removed by its id.
 */
package ir.welveto.app.app.address

interface AddressRemoveListener
{
	  fun removeAddress(addressId : String)
}
