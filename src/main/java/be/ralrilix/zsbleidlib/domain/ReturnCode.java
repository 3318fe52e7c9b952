package be.ralrilix.zsbleidlib.domain;

/**
 * Outcome of the library calls; the name is what callers pass on as text.
 */
public enum ReturnCode
{
	OK,
	NOK,
	BlueToothNotSupported,
	BlueToothNotEnabled,
	NoReader,
	ManufacturerNameNotSupported,
	ReaderModelNotSupported,
	ReaderNameNotSupported,
	TransmitError,
	CardError,
	ReadError,
	ParseError,
	ConvertError,
	PinTooShort,
	PinTooLong,
	PinAttemptsLef3,
	PinAttemptsLef2,
	PinAttemptsLef1,
	PinBlocked
}
