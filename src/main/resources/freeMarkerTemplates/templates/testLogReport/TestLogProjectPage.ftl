<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="${charset}">
<title>Test Log: ${modelName}</title>
<style>body{font-family:sans-serif}table{border-collapse:collapse}td,th{border:1px solid #ccc;padding:2px 6px}</style>
</head>
<body>
<h1>Test Log: ${modelName}</h1>
<p>Project: ${modelPath}<br>Report created: ${timestamp}</p>
<h2>Suites</h2>
<table>
<tr><th>Suite</th><th>Project</th><th>Start</th><th>Run source</th><th>Runs</th><th>Duration</th><#list ["SUCCESS","OK","FAIL","ERROR","SKIP","TERMINATED"] as r><th>${r}</th></#list></tr>
<#list suites as s>
<#assign md = suiteMds[s.id?c]>
<tr><td><a href="suites/suite-${s.id?c}/index.html">Suite ${s.id?c}</a></td><td>${s.projectName!}</td><td>${s.startTime}</td><td>${s.runSource!}</td><td>${md.runCount}</td><td>${md.duration}</td><#list ["SUCCESS","OK","FAIL","ERROR","SKIP","TERMINATED"] as r><td>${md.getResult(r)}</td></#list></tr>
</#list>
</table>
</body>
</html>
