/*
 * Answers every POST to /sse with an empty 404 and hides that endpoint from generated API
 * documentation.
 */
package com.ixdaro.ai.chat.private_.rest;

import io.swagger.v3.oas.annotations.Hidden;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/sse")
public class SseController {

  @Hidden
  @PostMapping
  public ResponseEntity<String> postSse() {
    return ResponseEntity.notFound().build();
  }
}
