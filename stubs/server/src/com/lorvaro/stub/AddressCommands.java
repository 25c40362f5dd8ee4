package com.lorvaro.stub;

/**
 * The stub server's commands for addresss (see StubServer).
 */
class AddressCommands
{
    static void register(StubServer server)
    {
    }
}
