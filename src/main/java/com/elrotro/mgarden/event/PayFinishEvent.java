package com.elrotro.mgarden.event;

/** Posted on BusHelper when a payment has succeeded; PayActivity closes with RESULT_OK. */
public class PayFinishEvent {
}
