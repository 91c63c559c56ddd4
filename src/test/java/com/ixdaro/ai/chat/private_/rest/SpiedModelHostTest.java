package com.ixdaro.ai.chat.private_.rest;

import com.ixdaro.example.host.AiLicenseExtension;
import com.ixdaro.example.host.ExampleHostApplication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;

/**
 * The example host behind the licence gate with its default settings (tool search on), an extra system prompt file,
 * and the stand-in model spied on to read the prompts it gets.
 * Test classes that use it share one started host.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@ExtendWith(AiLicenseExtension.class)
@SpringBootTest(
		classes = ExampleHostApplication.class,
		webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
		properties = {
				"atoti.ai.context.system-prompt-paths=prompts/additional_analysis_guidance.txt"})
@MockitoSpyBean(types = ChatModel.class)
public @interface SpiedModelHostTest {}
