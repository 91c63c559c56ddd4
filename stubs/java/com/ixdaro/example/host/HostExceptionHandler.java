// The example host (stand-in for the host server, which is not served): how it answers a request it finds wrong.
package com.ixdaro.example.host;

import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/** A REST call whose arguments the server refuses answers 400 with the reason. */
@RestControllerAdvice
public class HostExceptionHandler {

	@ExceptionHandler(IllegalArgumentException.class)
	public ProblemDetail badArgument(final IllegalArgumentException exception) {
		return ProblemDetail.forStatusAndDetail(HttpStatus.BAD_REQUEST, exception.getMessage());
	}
}
