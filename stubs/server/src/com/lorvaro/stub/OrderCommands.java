package com.lorvaro.stub;

/**
 * The stub server's commands for orders (see StubServer).
 */
class OrderCommands
{
    static void register(StubServer server)
    {
    }
}
