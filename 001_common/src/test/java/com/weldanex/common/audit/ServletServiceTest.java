/*
 * Boots a minimal servlet application with full auto-configuration, a collecting OperationLogSink
 * and one controller, and drives it through MockMvc. The sink appends every record to the static
 * RECORDS list, which is cleared before each test, so each test sees only the records its own
 * requests produced. The tests check that gateway user headers become the UserContext for one
 * request only, that @OperLog writes success and failure records with the operator and masked
 * secrets, and which date strings the flexible deserializer accepts.
 */
package com.weldanex.common.audit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.common.jackson.FlexibleLocalDateTimeDeserializer;
import com.weldanex.common.util.UserContextHeaderCodec;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/** A servlet service joined to med-common only by its auto-configuration: user context, @OperLog, dates. */
@SpringBootTest(classes = ServletServiceTest.Service.class)
@AutoConfigureMockMvc
class ServletServiceTest {

    /**
     * Static because the sink bean is a method reference to this list, created by Spring outside
     * any test instance.
     */
    static final List<OperationLogRecord> RECORDS = new CopyOnWriteArrayList<>();

    /**
     * The password field lets the test check that request parameters are masked, and the date
     * field goes through the flexible deserializer.
     */
    record Form(String name, String password, @JsonDeserialize(using = FlexibleLocalDateTimeDeserializer.class) LocalDateTime at) {
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Service {

        @Bean
        OperationLogSink collectingSink() {
            return RECORDS::add;
        }

        @Bean
        Controller controller() {
            return new Controller();
        }
    }

    @RestController
    static class Controller {

        @OperLog(title = "保存表单", businessType = "INSERT", saveResponse = true)
        @PostMapping("/forms")
        public Map<String, Object> save(@RequestBody Form form) {
            // The token entry lets the test check that masking also applies to the saved response.
            return Map.of("at", form.at().toString(), "token", "t-123");
        }

        @OperLog(title = "失败操作")
        @PostMapping("/forms/fail")
        public Map<String, Object> fail() {
            throw new IllegalStateException("boom");
        }

        @GetMapping("/me")
        public Map<String, Object> me() {
            UserContext user = UserContextHolder.getContext();
            // An empty map when no context is set lets a test tell an anonymous request from one
            // with a user.
            return user == null ? Map.of() : Map.of("userId", user.getUserId(), "realName", user.getRealName(),
                    "doctor", UserContextHolder.isDoctor());
        }
    }

    @Autowired
    MockMvc mvc;

    @BeforeEach
    void clear() {
        RECORDS.clear();
    }

    private static MockHttpServletRequestBuilder asUser(MockHttpServletRequestBuilder request) {
        // The display name is encoded with UserContextHeaderCodec, as the gateway sends it, so the
        // interceptor has to decode it before realName matches.
        return request.header("X-User-Id", "u1").header("X-User-Account", "zhangsan")
                .header("X-User-Name", UserContextHeaderCodec.encodeUserDisplayName("张三"))
                .header("X-User-Type", "DOCTOR").header("X-Dept-Id", "d7");
    }

    private static MockHttpServletRequestBuilder form(String at) {
        return post("/forms").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"n\",\"password\":\"s3cret\",\"at\":\"" + at + "\"}");
    }

    @Test
    void userContextIsFilledFromHeadersForTheRequestAndClearedAfter() throws Exception {
        mvc.perform(asUser(get("/me")))
                .andExpect(jsonPath("$.userId").value("u1"))
                .andExpect(jsonPath("$.realName").value("张三"))
                .andExpect(jsonPath("$.doctor").value(true));
        // MockMvc runs the request on the test thread, so an empty holder here shows the context
        // was cleared once the request finished.
        assertThat(UserContextHolder.getContext()).isNull();

        // A request with an account header but no X-User-Id gets no user context.
        mvc.perform(get("/me").header("X-User-Account", "no-id")).andExpect(jsonPath("$.userId").doesNotExist());
    }

    @Test
    void operLogRecordsSuccessWithOperatorAndMaskedSecrets() throws Exception {
        mvc.perform(asUser(form("2026-12-18 10:30:00"))).andExpect(status().isOk());

        assertThat(RECORDS).singleElement().satisfies(r -> {
            assertThat(r.getTitle()).isEqualTo("保存表单");
            assertThat(r.getBusinessType()).isEqualTo("INSERT");
            // The recorded method ends in empty parentheses even though save takes an argument, so
            // parameter types are not part of it.
            assertThat(r.getMethod()).isEqualTo(Controller.class.getName() + ".save()");
            assertThat(r.getUrl()).isEqualTo("/forms");
            assertThat(r.getRequestMethod()).isEqualTo("POST");
            // MockMvc's default remote address is what the aspect records as the client IP.
            assertThat(r.getIp()).isEqualTo("127.0.0.1");
            assertThat(r.getOperatorId()).isEqualTo("u1");
            assertThat(r.getOperatorAccount()).isEqualTo("zhangsan");
            assertThat(r.getOperatorName()).isEqualTo("张三");
            assertThat(r.getDeptId()).isEqualTo("d7");
            assertThat(r.getRequestParams()).contains("\"password\":\"***\"").doesNotContain("s3cret");
            // The parsed date-time still appears in ISO form, so masking replaces only the secret
            // key's value.
            assertThat(r.getResponseResult()).contains("\"token\":\"***\"").contains("2026-12-18T10:30");
            assertThat(r.getStatus()).isEqualTo("SUCCESS");
            assertThat(r.getCostTime()).isNotNull().isNotNegative();
        });
    }

    @Test
    void operLogRecordsFailureWithErrorMessage() {
        try {
            // MockMvc rethrows the controller's unhandled exception, hence the catch; the record
            // must already be in RECORDS by then.
            mvc.perform(asUser(post("/forms/fail")));
        } catch (Exception expected) {
            // The exception still reaches the caller after the record is written.
        }
        assertThat(RECORDS).singleElement().satisfies(r -> {
            assertThat(r.getStatus()).isEqualTo("FAIL");
            assertThat(r.getErrorMsg()).isEqualTo("boom");
            assertThat(r.getResponseResult()).isNull();
        });
    }

    @Test
    void dateFieldTakesThreeFormsAndRefusesOthers() throws Exception {
        mvc.perform(form("2026-12-18 10:30:00")).andExpect(jsonPath("$.at").value("2026-12-18T10:30"));
        mvc.perform(form("2026-12-18T10:30:00")).andExpect(jsonPath("$.at").value("2026-12-18T10:30"));
        // A bare date is accepted and becomes midnight.
        mvc.perform(form("2026-12-18")).andExpect(jsonPath("$.at").value("2026-12-18T00:00"));
        // Unparseable input is answered with 400 rather than bound as a null field.
        mvc.perform(form("not-a-date")).andExpect(status().isBadRequest());
    }
}
