package unnamed;

/**
 * The decoders of {@link ResponseDecoder}, for the {meta, data} answers of the pay and tutoring
 * endpoints as well as the legacy arrays.
 */
public class PayResponseUtils extends ResponseDecoder {
}
