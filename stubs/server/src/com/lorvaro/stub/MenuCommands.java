package com.lorvaro.stub;

/**
 * The stub server's commands for menus (see StubServer).
 */
class MenuCommands
{
    static void register(StubServer server)
    {
    }
}
