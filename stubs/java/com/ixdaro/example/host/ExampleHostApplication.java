// The example host (stand-in for the host server, which is not served): the program's start. It does the host's
// part only; the plug-in's auto-configurations, post-processors and registry contributions come from its own files.
package com.ixdaro.example.host;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/** Starts the example host with the plug-in on 127.0.0.1. */
@SpringBootApplication
public class ExampleHostApplication {

	public static void main(final String[] args) {
		SpringApplication.run(ExampleHostApplication.class, args);
	}
}
