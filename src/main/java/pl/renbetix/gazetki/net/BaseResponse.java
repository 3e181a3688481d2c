/*
 * Empty base type for server replies, inheriting JSON mapping.
 */
package pl.renbetix.gazetki.net;

import com.syrafen.common.Jsonable;

public class BaseResponse extends Jsonable {

	public BaseResponse() {

	}

}
