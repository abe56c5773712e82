/*
 * Exposes a single POST endpoint, /customer/cart/create, that forwards a commercetools MyCartDraft
 * body together with the caller's access token from the accessToken header to the cart service. It
 * returns the resulting cart with status 200 and leaves any LoginException to Spring's error
 * handling.
 */
package com.telnera.commercetoolsapiintegration.controller;

import com.commercetools.api.models.cart.Cart;
import com.commercetools.api.models.me.MyCartDraft;
import com.telnera.commercetoolsapiintegration.service.CustomerCartService;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/customer/cart")
public class CustomerCartController {
    private static final Logger log= LogManager.getLogger(CustomerCartController.class);
    /**
     * Injected by field rather than through a constructor, so the service is set by Spring after
     * construction and is null if the class is built by hand.
     */
    @Autowired
    private CustomerCartService customerCartService;

    /**
     * The accessToken header is required by default; a request without it fails before the cart
     * service is reached.
     */
    @PostMapping("/create")
    public ResponseEntity<Cart> createCart(@RequestBody MyCartDraft cartDraft, @RequestHeader String accessToken) throws LoginException {
        Cart cart;

        log.info("Received request to create cart");
        
        cart = customerCartService.createCart(cartDraft,accessToken);
        
        return ResponseEntity.ok(cart);
    }
}
