package com.lorvaro.stub;

/**
 * The stub server's commands for accounts (see StubServer).
 */
class AccountCommands
{
    static void register(StubServer server)
    {
    }
}
