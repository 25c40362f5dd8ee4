package com.lorvaro.stub;

/**
 * The stub server's commands for payments (see StubServer).
 */
class PaymentCommands
{
    static void register(StubServer server)
    {
    }
}
