package com.ixdaro.springboot.ai.starter.mcpserver.private_;

import com.ixdaro.example.host.AiLicenseExtension;
import com.ixdaro.example.host.ExampleHostApplication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The example host behind the licence gate with the default tool policy ({@code atoti.ai.tools.*} unset: read
 * allowed, anything else denied, no experimental tool) and descriptions of the example cube in
 * {@code atoti.ai.context}; test classes that share it share one started host.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@ExtendWith(AiLicenseExtension.class)
@SpringBootTest(
		classes = ExampleHostApplication.class,
		webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
		properties = {
				"atoti.ai.context.cubes[0].name=Sales",
				"atoti.ai.context.cubes[0].description=Sales of the example shop",
				"atoti.ai.context.cubes[0].measure-folders[0].name=Amounts",
				"atoti.ai.context.cubes[0].measure-folders[0].description=Money and units",
				"atoti.ai.context.cubes[0].measures[0].name=Sales",
				"atoti.ai.context.cubes[0].measures[0].description=Turnover in euros",
				"atoti.ai.context.cubes[0].dimensions[0].name=Geography",
				"atoti.ai.context.cubes[0].dimensions[0].description=Where it was sold",
				"atoti.ai.context.cubes[0].dimensions[0].hierarchies[0].name=Geography",
				"atoti.ai.context.cubes[0].dimensions[0].hierarchies[0].levels[0].name=Country",
				"atoti.ai.context.cubes[0].dimensions[0].hierarchies[0].levels[0].description=The country"})
public @interface DefaultToolPolicyHostTest {}
