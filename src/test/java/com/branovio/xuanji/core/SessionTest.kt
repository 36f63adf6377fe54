/*
 * Robolectric tests of BranoVioViewModel's sign-in lifecycle against the standIn server. They
 * cover restoring a stored session, rejecting an unknown token, registering with a mailed code,
 * signing out and logging back in. Each test builds its own view model; its restore runs
 * asynchronously, so awaitStatus polls ui on the main thread until the wanted status appears. The
 * standIn users, tokens and mailbox maps are written directly to set up what the server knows
 * before the view model asks.
 */
package com.branovio.xuanji.core

import com.branovio.xuanji.AppTestRunner
import com.branovio.xuanji.awaitMain
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.state.AuthenticationStatus
import com.branovio.xuanji.core.state.BranoVioViewModel
import com.branovio.xuanji.standIn
import com.branovio.xuanji.stub.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class SessionTest {
    private fun viewModel() = BranoVioViewModel(RuntimeEnvironment.getApplication())

    private fun BranoVioViewModel.awaitStatus(status: AuthenticationStatus) = awaitMain { ui.value.authenticationStatus == status }

    @Test
    fun restoreSignsInWithAStoredSessionAndOutWithoutOne() {
        // With no session stored, the restore is expected to end signed out.
        viewModel().awaitStatus(AuthenticationStatus.SIGNED_OUT)

        // getOrPut reuses the entry when the address is already present.
        val user = standIn.users.getOrPut("restore@example.com") { StandInServer.User(standIn.nextId(), "restore@example.com", "password1") }
        standIn.tokens["restore-token"] = user
        // The owner key is built from the same user's id, and the view model created next restores
        // from this stored session.
        AppGraph.tokenStore.saveSession("restore-token", "user:${user.id}")
        val vm = viewModel()
        vm.awaitStatus(AuthenticationStatus.SIGNED_IN)
        assertEquals("restore@example.com", vm.ui.value.user?.email)
    }

    @Test
    fun restoreWithATokenTheServiceDoesNotKnowSignsOutAndSaysWhy() {
        AppGraph.tokenStore.saveSession("forgotten-token", "user:99")
        val vm = viewModel()
        // An unknown token is expected to surface as Unauthorized, clear the stored session and
        // leave the view model signed out.
        awaitMain { vm.ui.value.lastError != null }
        assertEquals(AuthenticationStatus.SIGNED_OUT, vm.ui.value.authenticationStatus)
        assertEquals(ApiException.Unauthorized.message, vm.ui.value.lastError)
        assertEquals(null, AppGraph.tokenStore.load())
    }

    @Test
    fun registerWithTheMailedCodeThenSignOutAndLogIn() {
        val vm = viewModel()
        vm.awaitStatus(AuthenticationStatus.SIGNED_OUT)
        // nanoTime gives a new address on each run, so send-code does not meet an already
        // registered address.
        val email = "new${System.nanoTime()}@example.com"
        runBlocking {
            assertEquals("验证码已发送，请查收邮箱", vm.sendRegistrationCode(email))
            // A wrong code returns false without signing in; the correct code is read back from
            // the mailbox the server filled for this address.
            assertFalse(vm.register(email, "password1", "000000x"))
            assertTrue(vm.register(email, "password1", standIn.mailbox.getValue(email)))
        }
        assertEquals(AuthenticationStatus.SIGNED_IN, vm.ui.value.authenticationStatus)
        assertEquals(email, vm.ui.value.user?.email)

        vm.signOut()
        assertEquals(AuthenticationStatus.SIGNED_OUT, vm.ui.value.authenticationStatus)
        runBlocking {
            assertFalse(vm.login(email, "wrong-password"))
            assertEquals(ApiException.InvalidCredentials.message, vm.ui.value.lastError)
            // Spaces around the address are expected to be trimmed before login.
            assertTrue(vm.login(" $email ", "password1"))
            // A registered address gets 409 from send-code, which the form names.
            standIn.users.getOrPut("taken@example.com") { StandInServer.User(standIn.nextId(), "taken@example.com", "password1") }
            // The mixed-case address is expected to match the stored lowercase one: send returns
            // null and the 409 message lands in emailRequests state.
            assertEquals(null, vm.emailRequests.send("Taken@example.com", reset = false))
            assertEquals("该邮箱已注册，请直接登录", vm.emailRequests.state.value.error)
        }
        assertEquals(AuthenticationStatus.SIGNED_IN, vm.ui.value.authenticationStatus)
    }
}
