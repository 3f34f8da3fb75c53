<html>
<body>
${kcSanitize(msg("emailVerificationBodyCodeHtml", code))?no_esc}
</body>
</html>
